/*
 * Resolves dependencies with coursier against the local Ivy cache, Maven Central and two company
 * repositories, then downloads the artifacts of the root dependencies only. sbt credentials flow
 * through nexusAuthentication into the repository list, defaultFetch builds the metadata fetcher,
 * and downloadDependencies blocks first on resolution and then on downloads. Every failure
 * surfaces as an exception inside the returned Try.
 */
package com.ixnozo.sbt.utils

import coursier.Fetch.Metadata
import coursier._
import coursier.{Cache, MavenRepository}
import coursier.core.{Authentication, Dependency, Repository}
import sbt._

import scala.util.Try
import scalaz.concurrent.Task

object DownloadHelper {

  protected def repositories(creds: Seq[Credentials]): Seq[Repository] = Seq(
    Cache.ivy2Local,
    MavenRepository("https://repo1.maven.org/maven2/"),
    MavenRepository(IxnozoResolvers.SnapshotsRepositoryUrl, authentication = nexusAuthentication(creds)),
    MavenRepository(IxnozoResolvers.ReleasesRepositoryUrl, authentication = nexusAuthentication(creds))
  )

  /**
   * Takes the first credential whose host matches the fixed host; with none, both company
   * repositories are queried without authentication.
   */
  private def nexusAuthentication(sbtCredentials: Seq[Credentials]): Option[Authentication] =
    sbtCredentials.map(Credentials.toDirect).collect{
      case cred if cred.host == "nexus.corp.example" =>
        Authentication(cred.userName, cred.passwd)
    }.headOption

  def defaultFetch(creds: Seq[Credentials]): Metadata[Task] = Fetch.from(repositories(creds), Cache.fetch())

  def downloadDependency(dep: Dependency, fetch: Metadata[Task]): Try[Seq[File]] = downloadDependencies(Set(dep), fetch)

  def downloadDependencies(deps: Set[Dependency], fetch: Metadata[Task]): Try[Seq[File]] = Try {
    val resolution = Resolution(deps).process.run(fetch).unsafePerformSync

    val errors = resolution.metadataErrors
    // Metadata errors stop the call before any artifact is downloaded; each failing module is
    // listed with its messages tab-indented.
    if (errors.nonEmpty) {
      val desc = errors
        .map { case (d, msgs) => s"${d._1.toString()}\n\t${msgs.mkString("\n\t")}" }
        .mkString("\r\n")
      throw new Exception(s"Failed to fetch dependencies:\r\n$desc")
    }

    // only artifacts of the root dependencies are downloaded
    val artifacts = Task.gatherUnordered(resolution.dependencyArtifacts
      .flatMap(x => if (!resolution.rootDependencies.exists(_.module == x._1.module)) Seq()
      else Seq(Cache.file(x._2).run))
    ).unsafePerformSync

    // Downloads run concurrently and all failures are collected first, so one exception reports
    // every one of them.
    val artifactErrors = artifacts.flatMap(_.fold(error => Seq(error.describe), x => Nil))
    if (artifactErrors.nonEmpty) {
      val desc = artifactErrors.mkString("\r\n")
      throw new Exception(s"There are some download errors:\r\n$desc")
    }

    // Files come back in completion order, not in the order of the input dependencies.
    artifacts.flatMap(_.fold(x => Nil, Seq(_)))
  }
}
