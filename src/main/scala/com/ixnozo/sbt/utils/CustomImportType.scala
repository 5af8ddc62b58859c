package com.ixnozo.sbt.utils

/**
 * Specifies the type of the custom import Map used in the
 * [[OsgiHelper.collectDependencies()]] method.
 */
object CustomImportType extends Enumeration {
  /**
   * Type alias so callers can write CustomImportType as a type instead of CustomImportType.Value.
   */
  type CustomImportType = Value

  /**
   * Jar name in custom import Map is defined as `libFileName`.
   */
  val ByJarName = Value("byJarName")

  /**
   * Jar name in custom import Map is defined from manifest:
   * {{{
   *   Implementation-Title: bundle name
   * }}}
   */
  val ByBundleName = Value("byBundleName")
}
