package com.weldedor.xmediator.mediation.mobile_fuse;

public final class R {
  private R() {}
}
