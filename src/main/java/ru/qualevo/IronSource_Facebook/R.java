package ru.qualevo.IronSource_Facebook;

public final class R {
}
