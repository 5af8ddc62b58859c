// Example build: a Liferay 6 WAR portlet and a Liferay 7 OSGi bundle using the plugin.

lazy val war = (project in file("war"))
  .enablePlugins(DeployPlugin)
  .settings(
    commonKeys.lfVersion := "6.2",
    osgiWarKeys.lf6Version := "6.2",
    Compile / packageBin / artifactPath := crossTarget.value / "portlet.war"
  )

lazy val bundle = (project in file("bundle"))
  .enablePlugins(SbtOsgi)
  .settings(
    osgiSettings,
    commonKeys.lfVersion := "7.0",
    commonOsgiKeys.lf7Version := "7.0",
    OsgiKeys.exportPackage := Seq("com.example.bundle")
  )
