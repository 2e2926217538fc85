package com.veldatro.wwemayhem.localmp.nearby;

public final class R
{
  private R()
  {
  }
}
