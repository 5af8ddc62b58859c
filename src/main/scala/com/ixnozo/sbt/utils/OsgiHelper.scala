package com.ixnozo.sbt.utils

import java.io.File
import java.util.jar._

import aQute.bnd.osgi.Analyzer
import aQute.lib.utf8properties.UTF8Properties
import com.ixnozo.sbt.utils.CustomImportType.CustomImportType
import coursier.core.Dependency
import sbt._
import sbt.librarymanagement.ModuleFilter
import sbt.librarymanagement.DependencyBuilders.OrganizationArtifactName

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
 * Implementations must define osgiBundlesZip, osgiDepsZip and lpkgName. The override maps are
 * keyed by the jar's file name, except customExport and customImport, whose keys follow
 * customImportType.
 */
trait OsgiHelper {

  import DownloadHelper._

  /**
    * bundles folder name in the *.lpkg archive
    */
  val osgiBundlesDir = "osgi-bundles"

  /**
    * bundle dependencies folder name in the *.lpkg archive
    */
  val osgiDepsDir = "osgi-dependencies"

  /**
    * *.zip archive of bundles with '.lpkg' extension
    */
  val osgiBundlesZip: String

  /**
    * *.zip archive of bundle dependencies with '.lpkg' extension
    */
  val osgiDepsZip: String

  /**
    * *.lpkg archive name
    */
  val lpkgName: String

  /**
    * Specifies the type of the custom import Map used in the
    * [[OsgiHelper.collectDependencies()]] method.
    */
  protected val customImportType: CustomImportType = CustomImportType.ByJarName

  /**
    * Map of fragment dependencies in format:
    * {{{
    *   "jarName.jar" -> ("Host.Bundle.Name", "Fragment.Bundle.Name")
    * }}}
    */
  protected val fragments = Map[String, (String, String)]()

  /**
    * Map of versions to be replaced in format:
    * {{{
    *   "jarName.jar" -> ("oldVersion", "newVersion")
    * }}}
    * Both Bundle-Version and Export-Package attributes will be updated.
    */
  protected val customVersions = Map[String, (String, String)]()

  /**
    * Map of custom Bundle-Names in format:
    * {{{
    *   "jarName.jar" -> "Custom.Bundle.Name"
    * }}}
    */
  protected val customBundleNames = Map[String, String]()

  /**
    * Map of custom Bundle-Export packages in format:
    * {{{
    *   "Bundle.Name" -> "*;-split-package:=merge-first"
    * }}}
    */
  protected val customExport = Map[String, String]()

  /**
    * Map of custom OSGi Export-Package imports in format:
    * {{{
    *   "bnd.jarName.jar" -> "org.package.to.export.*"
    * }}}
    */
  protected val customOsgiExport = Map[String, String]()

  /**
    * Map of custom OSGi Import-Package imports in format:
    * {{{
    *   "bnd.jarName.jar" -> "org.package.to.import.*"
    * }}}
    */
  protected val customOsgiImport = Map[String, String]()

  /**
    * Map of custom Bundle-Import packages in format:
    * {{{
    *   "Bundle.Name" -> """org.custompackage.dependency;bundle-symbolic-name="com.liferay.some.bundle";bundle-version="[2.1.5,3.0.0)""""
    * }}}
    */
  protected val customImport = Map[String, String]()

  /**
    * Map of headers to be inserted into manifests of the bundles in format:
    * {{{
    *   "jarName.jar" -> ("Header-Name", "Header-Value")
    * }}}
    */
  protected val additionalHeaders = Map[String, (String, String)]()

  /**
    * Specifies [[ModuleFilter]] for the dependencies that should be excluded
    * from bundling process.
    */
  val exceptions: ModuleFilter = moduleFilter()

  /**
    * Set of manually added [[Dependency]]s to be included into the bundle for
    * the dependencies that cannot be fetched automatically via
    * [[libraryDependencies]] setting.
    */
  protected val manuallyAddedDeps: Set[Dependency] = Set()

  /**
   * Stays None until collectDependencies runs, so logging before that is silently skipped.
   */
  private var logger: Option[Logger] = None

  /**
    * Iterates given dependencies and processes each using the
    * [[collectOsgi()]] or [[collectLegacy()]] method defined by its manifest.
    *
    * @param out location of processed dependencies
    * @param dependencies sequence of files to be processed
    * @param logger logger
    */
  def collectDependencies(out: File, dependencies: Seq[File], logger: Logger): Unit = {
    // Stored so the helper methods, which take no logger parameter, can log.
    this.logger = Some(logger)
    // Every file is opened as a jar here; one unreadable file throws and stops the whole
    // collection.
    val libs = dependencies.map(file => (file, getManifest(file)))

    // The catch-all case makes this act as a foreach. A jar without any manifest always goes to
    // the legacy path.
    libs.collect {
      case (srcPath, m@Some(manifest)) if isOsgiManifest(manifest) =>
        collectOsgi(out, srcPath, m)
      case (srcPath, manifest) =>
        collectLegacy(out, srcPath, manifest)
    }

    // Manually added jars are copied as they are, with no manifest processing. A download failure
    // is only logged, so the build carries on without them.
    getManuallyAddedJar match {
      case Success(files) =>
        files.foreach { file =>
          IO.copyFile(file, out/file.getName, preserveLastModified = true)
        }
      case Failure(ex)    =>
        logger.error(ex.getMessage)
    }
  }

  /**
    * TODO: unify all fix versions to this method
    * @param attributes current Manifest attributes
    * @param props new Manifest attributes
    */
  protected def fixVersion(attributes: Option[Attributes])(implicit props: UTF8Properties): Unit = {}

  protected def setAdditionalHeaders(key: String)(implicit props: UTF8Properties): Unit = {
    additionalHeaders.get(key).foreach{ case (header, value) =>
      props.put(header, value)
    }
  }

  /**
    * TODO: unify all fix imports to this method
    * @param key jarName or bundleName depending on the [[customImportType]] value
    * @param props new Manifest attributes
    */
  protected def fixImports(key: String)(implicit props: UTF8Properties): Unit = {
    // Keys missing from the maps fall back to "*", exporting and importing every package.
    props.put("Export-Package", customExport.getOrElse(key, "*"))
    props.put("Import-Package", customImport.getOrElse(key, "*"))
  }

  /**
    * Downloads list of manually added dependencies
    * @return sequence of the downloaded files
    */
  def getManuallyAddedJar: Try[Seq[File]] = downloadDependencies(manuallyAddedDeps, defaultFetch(Seq()))

  /**
    * Generates MANIFEST.MF for the legacy bundle described by the `libFileName` and `srcPath`
    * and saves it to the `out` location
    *
    * @param out new manifest location
    * @param srcPath file that contains original bundle
    * @param manifest manifest of the original bundle
    * @return result of saving the bundle
    */
  protected def collectLegacy(out: File, srcPath: File, manifest: Option[Manifest]): AnyVal = {
    val libFileName = srcPath.getName
    logger.foreach(_.warn(s"no OSGI MANIFEST - $libFileName"))
    val analyzer = new Analyzer
    analyzer.setJar(srcPath)
    val attributes = manifest.map(_.getMainAttributes)
    implicit val properties = new UTF8Properties()
    // Must run before addFragmentHeaders, which overwrites Bundle-Name and Bundle-SymbolicName for
    // fragments.
    val bundleName = setBundleName(libFileName, attributes)
    addFragmentHeaders(libFileName)
    customImportType match {
      case CustomImportType.ByJarName => fixImports(libFileName) // by jarName
      case CustomImportType.ByBundleName => fixImports(bundleName) // by bundleName
      case unknown@_ => throw new IllegalArgumentException(s"Unknown customImportType: $unknown")
    }
    fixVersion(attributes)
    setJavaVersion
    // Runs last among the property setters, so a configured header replaces any same-named value
    // set above.
    setAdditionalHeaders(libFileName)

    analyzer.setProperties(properties)
    val newManifest = analyzer.calcManifest()

    // Analyzer errors are only logged; the bundle is still saved.
    if (!analyzer.isOk) printErrors(analyzer)

    // Applied to the computed manifest, so customVersions and customBundleNames override whatever
    // bnd produced.
    fixAttributes(libFileName, Some(newManifest.getMainAttributes))
    analyzer.getJar.setManifest(newManifest)
    try analyzer.save(out/libFileName, true) finally analyzer.close()
  }

  /**
    * Checks whether fix imports is needed
    * @return `true` when fix needed
    */
  protected def needImportFix(jarName: String): Boolean = {
    // Looks up the plain file name, as returned by File.getName.
    customOsgiExport.contains(jarName) || customOsgiImport.contains(jarName)
  }

  /**
    * Stores given bundle file to the `out` location
    *
    * @param out file location
    * @param srcPath file that contains original bundle
    */
  protected def storeOsgi(out: File, srcPath: File) = {
    // Unmodified bundles keep their bytes and timestamp.
    IO.copyFile(srcPath, out/srcPath.getName, preserveLastModified = true)
    logger.foreach(_.info(s"${srcPath.getName}"))
  }

  /**
    * Generates MANIFEST.MF for given OSGi bundle described by the `jarName` and `srcPath`
    * and saves it to the `out` location
    *
    * @param out new manifest location
    * @param srcPath file that contains original bundle
    * @param manifest manifest of the original bundle
    */
  protected def collectOsgi(out: File, srcPath: File, manifest: Option[Manifest]) = {
    val analyzer = new Analyzer
    analyzer.setJar(srcPath)
    val attributes = manifest.map(_.getMainAttributes)
    val jarName = srcPath.getName
    implicit val properties = new UTF8Properties
    // Only bundles needing header fixes are re-analysed by bnd, and only the fixed headers are
    // passed as properties.
    if (fixHeaders(jarName, attributes)) {
      analyzer.setProperties(properties)
      val newManifest = analyzer.calcManifest()

      if (!analyzer.isOk) printErrors(analyzer)

      fixAttributes(jarName, Some(newManifest.getMainAttributes))
      analyzer.getJar.setManifest(newManifest)
      analyzer.save(out/jarName, true)
      logger.foreach(_.info(s"MODIFIED: $jarName"))
    }
    else if (fixAttributes(jarName, attributes)) {
      // just update Manifest with existing manifest
      manifest.foreach(m => analyzer.getJar.setManifest(m))
      // fixAttributes edited the main Attributes of this same manifest in place, so saving it
      // carries the new values without recalculation.
      analyzer.save(out/jarName, true)
      logger.foreach(_.info(s"MODIFIED (attrs): $jarName"))
    }
    else {
      storeOsgi(out, srcPath)
    }
    analyzer.close()
  }

  protected def isOsgiManifest(manifest: Manifest): Boolean =
    // Only Bundle-Name marks a jar as OSGi. A jar with just Bundle-SymbolicName is treated as
    // legacy and rebuilt.
    Option(manifest.getMainAttributes.getValue("Bundle-Name")).isDefined

  protected def getManifest(jarPath: File): Option[Manifest] = {
    val jarFile = new JarFile(jarPath)
    // A jar without a manifest yields None. The file is closed even when reading fails.
    try{ Option(jarFile.getManifest) } finally { jarFile.close() }
  }

  /**
   * Warnings are reported at error level too.
   */
  protected def printErrors(analyzer: Analyzer) = logger foreach { log =>
    analyzer.getWarnings.asScala.foreach(log.error(_))
    analyzer.getErrors.asScala.foreach(log.error(_))
  }

  protected def fixBundleNativeHeader(attributes: Option[Attributes])(implicit props: UTF8Properties): Boolean = {
    val nativeHeader = attributes.flatMap(a =>
      Option(a.getValue("Bundle-NativeCode"))).getOrElse("")
    // An empty header counts as absent.
    if (nativeHeader != "") {
      // The trailing "*" makes the native clauses optional under OSGi, so the bundle still
      // resolves when no clause matches the platform.
      props.put("Bundle-NativeCode", nativeHeader + ",*")
      true
    }
    else false
  }

  protected def fixOsgiImports(jarName: String, attributes: Option[Attributes])(implicit props: UTF8Properties): Boolean = {
    if (needImportFix(jarName)) {
      props.put("Export-Package", customOsgiExport.getOrElse(jarName, "*"))
      props.put("Import-Package", customOsgiImport.getOrElse(jarName, "*"))
      true
    }
    else false
  }

  protected def fixHeaders(jarName: String, attributes: Option[Attributes])(implicit props: UTF8Properties): Boolean =
    // Non-short-circuit | so both fixes always run and write their properties, even when the first
    // returns true.
    fixBundleNativeHeader(attributes) | fixOsgiImports(jarName, attributes)

  protected def fixAttributes(jarName: String, attributes: Option[Attributes]): Boolean = {
    attributes.fold(false) { a =>
      // | rather than || so a renamed bundle also gets its version replaced.
      fixBundleVersion(jarName, a) | fixBundleName(jarName, a)
    }
  }

  protected def fixBundleVersion(jarName: String, attributes: Attributes): Boolean = {
    customVersions.get(jarName).exists { case (oldVersion, newVersion) =>
      // Returns true even when neither attribute exists, because setAttribute adds nothing new.
      setAttribute(attributes, "Bundle-Version", _ => newVersion)
      // replaceAll treats oldVersion as a regex and replaces every match. For example, ("1.2.0",
      // "1.3.0") turns "a;version=1.2.0" into "a;version=1.3.0", but '.' also matches any
      // character.
      setAttribute(attributes, "Export-Package", _.replaceAll(oldVersion, newVersion))
      true
    }
  }

  protected def fixBundleName(jarName: String, attributes: Attributes): Boolean = {
    customBundleNames.get(jarName).exists { name =>
      setAttribute(attributes, "Bundle-Name", _ => name)
      setAttribute(attributes, "Bundle-SymbolicName", _ => name)
      true
    }
  }

  /**
    * Sets given attribute value to result of function `f`
    */
  protected def setAttribute(
    attributes: Attributes,
    name: String,
    f: String => String) = {

    // An absent attribute stays absent, and f is never called.
    Option(attributes.getValue(name)).foreach{ value =>
      attributes.put(new Attributes.Name(name), f(value))
    }
  }

  /**
    * Sets java v1.7 capability as a system requirement for the bundle
    * to be deployable only on the jdk7 environment.
    *
    * @param props new Manifest attributes
    */
  protected def setJavaVersion(implicit props: UTF8Properties): Unit = {
    props.put("Require-Capability",
      "osgi.ee;filter:=\"(&(osgi.ee=JavaSE)(version=1.7))\"")
  }

  protected def setBundleName(libFileName: String, attributes: Option[Attributes])(implicit props: UTF8Properties): String = {
    // Without Implementation-Title the file name itself becomes the name. For example,
    // "foo-1.0.jar" yields Bundle-SymbolicName "foo-1.0.jar".
    val bundleName = attributes.flatMap(a =>
      Option(a.getValue("Implementation-Title"))
    ).getOrElse(libFileName)

    props.put("Bundle-Name", bundleName)
    props.put("Bundle-SymbolicName", bundleName)
    bundleName
  }

  protected def addFragmentHeaders(libFileName: String)(implicit props: UTF8Properties): Unit =
    // Fragment names replace those set by setBundleName, and Fragment-Host ties the fragment to
    // hostName.
    fragments.get(libFileName).foreach { case (hostName, fragmentName) =>
      props.put("Bundle-Name", fragmentName)
      props.put("Bundle-SymbolicName", fragmentName)
      props.put("Fragment-Host", hostName)
    }

  implicit def groupArtifactToFilter(groupArtifactId: OrganizationArtifactName): ModuleFilter = {
    // The revision exists only to build a ModuleID and is dropped, so every version matches.
    val moduleId = groupArtifactId % "1"
    moduleFilter(globFilter(moduleId.organization), globFilter(moduleId.name))
  }

  implicit def moduleToFilter(moduleId: ModuleID): ModuleFilter = {
    // Unlike the group/artifact form, this also filters by revision, so only the given version
    // matches.
    moduleFilter(
      globFilter(moduleId.organization),
      globFilter(moduleId.name),
      globFilter(moduleId.revision)
    )
  }
} // OsgiHelper
