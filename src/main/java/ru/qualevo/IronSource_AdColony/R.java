package ru.qualevo.IronSource_AdColony;

public final class R {
}
