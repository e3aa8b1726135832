package ru.qualevo.IronSource_UnityAds;

public final class R {
}
