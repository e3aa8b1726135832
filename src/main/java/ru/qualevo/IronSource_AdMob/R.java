package ru.qualevo.IronSource_AdMob;

public final class R {
}
