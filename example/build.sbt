// Example build: a Liferay 7 OSGi application (root, bundle and module), a Liferay 6 WAR (war and
// portlet) and a front-end dev project.
import com.ixnozo.sbt.keys.CommonResourcesKeys.sbtCredentials
import com.ixnozo.sbt.utils.OsgiHelper

// The common resources plugins fetch their artifact with these, not with ~/.sbt/.credentials.
lazy val corpCredentials = sbtCredentials := Credentials("Corp", "nexus.corp.example", "user", "password")

lazy val root = (project in file("."))
  .enablePlugins(OsgiMainPlugin)
  .aggregate(bundle)
  .dependsOn(bundle)
  .settings(
    version := "1.2.3",
    commonKeys.lfVersion := "7.0",
    commonOsgiKeys.lf7Version := "7.0",
    commonKeys.marketplaceFile := "../../liferay-marketplace.properties",
    commonOsgiKeys.osgiHelper := new OsgiHelper {
      val osgiBundlesZip = "example-bundles.lpkg"
      val osgiDepsZip = "example-dependencies.lpkg"
      val lpkgName = "Example"
      override protected val customExport = Map("aopalliance-1.0.jar" -> "org.aopalliance.intercept")
    },
    libraryDependencies ++= Seq(
      "org.osgi" % "org.osgi.annotation.versioning" % "1.1.2",
      "aopalliance" % "aopalliance" % "1.0",
      "org.slf4j" % "slf4j-api" % "2.0.10"
    )
  )

lazy val war = (project in file("war"))
  .enablePlugins(DeployPlugin)
  .settings(
    commonKeys.lfVersion := "6.2",
    osgiWarKeys.lf6Version := "6.2",
    Compile / packageBin / artifactPath := crossTarget.value / s"portlet-${version.value}.war"
  )

lazy val bundle = (project in file("bundle"))
  .enablePlugins(SbtOsgi)
  .settings(
    osgiSettings,
    commonKeys.lfVersion := "7.0",
    commonOsgiKeys.lf7Version := "7.0",
    OsgiKeys.exportPackage := Seq("com.example.bundle"),
    libraryDependencies += "org.slf4j" % "slf4j-api" % "2.0.9"
  )

lazy val portlet = (project in file("portlet"))
  .enablePlugins(CommonResourcesPlugin)
  .settings(corpCredentials)

lazy val dev = (project in file("dev"))
  .enablePlugins(CommonDevResourcesPlugin)
  .settings(corpCredentials)

lazy val module = (project in file("module"))
  .enablePlugins(SbtOsgi, OsgiCommonResourcesPlugin)
  .settings(
    osgiSettings,
    corpCredentials,
    commonKeys.lfVersion := "7.0",
    commonOsgiKeys.lf7Version := "7.0"
  )
