resolvers += Resolver.mavenLocal

addSbtPlugin("com.ixnozo" % "ixnozo-sbt-plugin" % "1.0.0-SNAPSHOT")
