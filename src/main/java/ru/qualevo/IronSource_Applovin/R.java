package ru.qualevo.IronSource_Applovin;

public final class R {
}
