package org.elvevel.slf4j;

// Generated from the android plugin
public final class R {
  private R() {
  }
}
