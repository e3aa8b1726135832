package ru.qualevo.IronSource_Chartboost;

public final class R {
}
