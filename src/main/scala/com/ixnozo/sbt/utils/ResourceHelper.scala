/*
 * Copies configured JS, CSS and other resources from a source tree into a destination, and builds
 * a loader file, a webpack config and dependency XML files from TemplateHelper templates using the
 * Config dependency lists. The implicit classes at the end provide read, write and append on File,
 * placeholder filling on String, and joining of templated paths. The XML generators read their
 * template before touching the target, then rewrite the target in full.
 */
package com.ixnozo.sbt.utils

import com.ixnozo.sbt.tasks.model.Config
import sbt._

object ResourceHelper {

  def copyResources(config: Config, destPath: File, sourcePath: File, log: Logger): Unit = {
    // Any JS path that contains "application.js" anywhere is left out of the copy. CSS paths are
    // copied as given.
    val jsFiles = (config.jsHeaderDependencies ++ config.jsFooterDependencies)
      .filterNot(_.path.contains("application.js"))
      .map(_.path)

    (jsFiles ++ config.cssHeaderDependencies ++ config.cssFooterDependencies).foreach { dep =>
      val source = sourcePath / dep
      val target = destPath / dep
      IO.copyFile(source, target, preserveLastModified = true)

      log.info("Copied: " + dep)
    }

    config.otherResources.foreach { dep =>
      val source = sourcePath / dep
      val target = destPath / dep

      // An entry ending in "*" is treated as a glob over its parent folder. For example, with
      // sourcePath /src and entry img/icon*, the file /src/img/icon1.png is copied to
      // destPath/img/icon1.png, because the sourcePath text is stripped from the file's absolute
      // path.
      if(dep.endsWith("*")){
        IO.listFiles(source.getParentFile, FileFilter.globFilter(dep.split("/").last)).foreach{ f =>
          IO.copyFile(f, destPath / f.getAbsolutePath.replace(sourcePath.getPath, ""), preserveLastModified = true)
        }
      }
      else {
        if(source.isDirectory)
          IO.copyDirectory(source, target, preserveLastModified = true)
        else
          IO.copyFile(source, target, preserveLastModified = true)
      }

      // Logged once per entry, so a glob entry logs its pattern and not each matched file.
      log.info("Copied: " + dep)
    }
  }

  def generateLoaderFile(config: Config, resultFile: File): Unit = {
    // The old file is removed and an empty one created so that the header write and the appends
    // start from nothing. Dependencies are appended in header-then-footer order.
    if(resultFile.exists()) resultFile.delete()
    resultFile.getParentFile.mkdirs()
    resultFile.createNewFile()

    resultFile.write(TemplateHelper.loaderHeader(config.bundleSymbolicName))

    (config.jsHeaderDependencies ++ config.jsFooterDependencies).filter(_.loader)
      .foreach(dep => resultFile.append(TemplateHelper.loaderDep(dep)))
  }

  def generateWebpackConfigFile(config: Config, resultFile: File): Unit = {
    import TemplateHelper._

    if(resultFile.exists()) resultFile.delete()
    resultFile.createNewFile()

    val template = TemplateHelper.webpackSource
    // The same webpack-flagged dependencies feed both rows and differ only in formatter. Rows are
    // joined with a comma and a newline indented eight spaces.
    val lr6Rows = (config.jsHeaderDependencies ++ config.jsFooterDependencies).filter(_.webpack)
      .map(TemplateHelper.webpack6Dep) mkString(",\n        ")

    val lr7Rows = (config.jsHeaderDependencies ++ config.jsFooterDependencies).filter(_.webpack)
      .map(TemplateHelper.webpack7Dep) mkString(",\n        ")
    resultFile.write(
      template.replace(WebPackPlaceholderLR6, lr6Rows)
      .replace(WebPackPlaceholderLR7, lr7Rows)
    )
  }

  /**
    * Fills the placeholders of the xml template with the Liferay 6 dependencies
    */

  def generateXmlFile(config: Config, sourceDepsFile: File, depsFile: File): Unit = {
    import TemplateHelper._
    // Reading the template first lets sourceDepsFile and depsFile be different files, because the
    // target is later overwritten whole.
    val content = sourceDepsFile.read
    //create target file if not exists
    if(!depsFile.exists()) {
      depsFile.getParentFile.mkdirs()
      depsFile.createNewFile()
    }

    // Each path is rendered with the formatter, and any rendering already present in the template
    // text is dropped, so entries written into the template are not inserted twice.
    val jsHeader = config.jsHeaderDependencies.filter(_.liferay6).map(_.path)
      .template(xmlJsHeaderDep, content)
    val jsFooter = config.jsFooterDependencies.filter(_.liferay6).map(_.path)
      .template(xmlJsFooterDep, content)
    // CSS lists carry no Liferay flag and are all included.
    val cssHeader = config.cssHeaderDependencies.template(xmlCssHeaderDep, content)
    val cssFooter = config.cssFooterDependencies.template(xmlCssFooterDep, content)

    //modify targetFile
    val newContent = content.insertContent(JsHeaderXmlPlaceholder, jsHeader)
      .insertContent(JsFooterXmlPlaceholder, jsFooter)
      .insertContent(CssHeaderXmlPlaceholder, cssHeader)
      .insertContent(CssFooterXmlPlaceholder, cssFooter)
    depsFile.write(newContent)
  }


  /**
    * Fills the placeholders of the template with the plain paths of the Liferay 7 dependencies
    */
  def osgiGenerateXmlFile(config: Config, sourceDepsFile: File, depsFile: File): Unit = {
    import TemplateHelper._
    val content = sourceDepsFile.read
    //create target file if not exists
    if(!depsFile.exists()) {
      depsFile.getParentFile.mkdirs()
      depsFile.createNewFile()
    }

    // The identity formatter means bare paths are inserted, and a path found anywhere in the
    // template is skipped.
    val jsHeader = config.jsHeaderDependencies.filter(_.liferay7).map(_.path)
      .template(path => path, content)
    val jsFooter = config.jsFooterDependencies.filter(_.liferay7).map(_.path)
      .template(path => path, content)
    val cssHeader = config.cssHeaderDependencies
      .template(path => path, content)
    val cssFooter = config.cssFooterDependencies
      .template(path => path, content)

    //modify targetFile
    val newContent = content.insertContent(JsHeaderXmlPlaceholder, jsHeader)
      .insertContent(JsFooterXmlPlaceholder, jsFooter)
      .insertContent(CssHeaderXmlPlaceholder, cssHeader)
      .insertContent(CssFooterXmlPlaceholder, cssFooter)

    depsFile.write(newContent)
  }

  def checkPath(src: File, isFolder: Boolean): Unit ={
    if(!src.exists()) throw new NoSuchElementException(src.getPath + " is not found")

    val kind = if(isFolder) "folder" else "file"
    // Fails when the kind differs, for example a file passed with isFolder true.
    if(src.isFile == isFolder || src.isDirectory != isFolder) throw new NoSuchElementException(src.getPath + " is not " + kind)
  }

  implicit class FileExtension(val file: File) extends AnyVal {
    def read = IO.read(file)
    def write(content: String) = IO.write(file, content)
    def append(content: String) = IO.append(file, content)
  }

  implicit class TemplateExtension(val content: String) extends AnyVal {
    def insertContent(placeHolder: String, data: String): String  = {
      // Empty data leaves the placeholder in place and needs no placeholder. Otherwise every
      // occurrence is replaced by the data plus a newline and two tabs, so the placeholder does
      // not survive in the output.
      if(data.isEmpty) content
      else {
        if (!content.contains(placeHolder))
          throw new UnsupportedOperationException("There is no one " + placeHolder + " in the portlet xml conf file")
        else
          content.replace(placeHolder, data + "\n\t\t")
      }
    }
  }

  implicit class TemplateSeqExtension(val seq: Seq[String]) extends AnyVal {
    def template(templateFunc: String => String, content: String): String  = {
      // A result with no entries left yields an empty string, which insertContent then ignores.
      seq.map(dep => templateFunc(dep))
        .filterNot(content.contains(_))
        .mkString("\n        ")
    }
  }

}
