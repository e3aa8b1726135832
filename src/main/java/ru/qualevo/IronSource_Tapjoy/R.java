package ru.qualevo.IronSource_Tapjoy;

public final class R {
}
