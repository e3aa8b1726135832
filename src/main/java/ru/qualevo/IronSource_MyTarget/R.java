package ru.qualevo.IronSource_MyTarget;

public final class R {
}
