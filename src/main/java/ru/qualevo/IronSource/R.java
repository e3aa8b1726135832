package ru.qualevo.IronSource;

public final class R {
}
