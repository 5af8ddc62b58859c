/*
 * Holds the company snapshot and release repository URLs, which DownloadHelper uses as Maven
 * repositories and which are wrapped here as sbt URL resolvers with Ivy-style patterns.
 */
package com.ixnozo.sbt.utils

import sbt._

object IxnozoResolvers {
  val SnapshotsRepositoryUrl = "https://nexus.corp.example/mvn/repository/corp-snapshots/"
  val ReleasesRepositoryUrl = "https://releases.corp.example/mvn/repository/public/"

  val snapshots = Resolver.url("corp-snapshots", url(SnapshotsRepositoryUrl))(Resolver.ivyStylePatterns)
  val releases = Resolver.url("corp-releases", url(ReleasesRepositoryUrl))(Resolver.ivyStylePatterns)
}
