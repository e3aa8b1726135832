package ru.qualevo.networksecurityconfig;

public final class R {
  public static final class xml {
    public static final int network_security_config = 0x7f0f0000;
  }
}
