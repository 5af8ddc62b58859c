// Stand-in for the common web resources artifact (valamis-common-resources), which no registry
// serves: `sbt publishLocal` here puts a jar of a few small js, css and img files into the local ivy
// repository, the first place the plugin's DownloadHelper looks.
organization := "com.ixnozo.valamis"
moduleName := "valamis-common-resources_2.11"
version := "1.0.1-SNAPSHOT"
crossPaths := false
autoScalaLibrary := false
Compile / packageDoc / publishArtifact := false
Compile / packageSrc / publishArtifact := false
