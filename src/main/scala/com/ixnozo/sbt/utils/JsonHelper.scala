package com.ixnozo.sbt.utils

import com.ixnozo.sbt.tasks.model.Config
import org.json4s.DefaultFormats
import org.json4s.native.Serialization

object JsonHelper {
  private implicit val formats = DefaultFormats

  def fromJson(raw: String): Config = {
    try {
      // read throws on any parse failure; the catch turns it into IllegalArgumentException.
      Serialization.read[Config](raw)
    } catch {
      case e: Throwable => throw new IllegalArgumentException(s"Deserialization issue: ${e.getMessage}")
    }
  }
}
