package com.ixnozo.sbt.utils

import com.ixnozo.sbt.tasks.model.Config
import sbt.serialization._

object JsonHelper {
  def fromJson(raw: String): Config = {
    try {
      // get rethrows any parse failure; the catch turns it into IllegalArgumentException.
      fromJsonString[Config](raw).get
    } catch {
      case e: Throwable => throw new IllegalArgumentException(s"Deserialization issue: ${e.getMessage}")
    }
  }
}
