package com.quasazo.armwrestlingclicker.resources;

public final class R {
  private R() {}
}
