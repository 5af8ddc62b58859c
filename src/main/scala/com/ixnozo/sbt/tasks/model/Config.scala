/*
 * Immutable case classes group a bundle's symbolic name, its header and footer JavaScript and CSS
 * dependencies, and other resource strings.
 */
package com.ixnozo.sbt.tasks.model

case class Config(
  bundleSymbolicName: String,
  jsHeaderDependencies: Seq[JsDependency],
  jsFooterDependencies: Seq[JsDependency],
  cssHeaderDependencies: Seq[String],
  cssFooterDependencies: Seq[String],
  otherResources: Seq[String]
)

/**
 * When omitted, loader, liferay6 and webpack default to true and liferay7 to false.
 */
case class JsDependency(
  dependencies: Seq[String],
  anonymous: Boolean,
  name: String,
  path: String,
  alias: String,
  loader: Boolean = true,
  liferay6:Boolean =true,
  liferay7:Boolean=false,
  webpack:Boolean=true
)
