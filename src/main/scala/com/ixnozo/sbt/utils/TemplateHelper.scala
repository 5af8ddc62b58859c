/*
 * Builds text fragments for a Liferay portlet build: AMD loader registrations, portlet XML script
 * and style elements, and a webpack config template with placeholder externals. Output from
 * loaderDep uses the path variable that loaderHeader declares, so the header must come first.
 */
package com.ixnozo.sbt.utils

import com.ixnozo.sbt.tasks.model.JsDependency

object TemplateHelper {

  /**
   * Both tokens appear verbatim in webpackSource, the first in the default config and the second
   * in the AMD config.
   */
  val WebPackPlaceholderLR6 = "{{lr6Rows}}"
  val WebPackPlaceholderLR7 = "{{lr7Rows}}"

  val JsHeaderXmlPlaceholder = "{{header-portlet-javascript}}"
  val JsFooterXmlPlaceholder = "{{footer-portlet-javascript}}"

  val CssHeaderXmlPlaceholder = "{{header-portlet-css}}"
  val CssFooterXmlPlaceholder = "{{footer-portlet-css}}"

  def loaderHeader(pathId: String) =
    s"""var path = Liferay.PATHS['$pathId'];\n\n"""

  /**
   * Dependencies become quoted, comma-joined names, so List("a","b") yields ['a','b'] and an empty
   * list yields [].
   */
  def loaderDep(jsDependency: JsDependency) =
    s"""Loader.addModule({
    dependencies: [${jsDependency.dependencies.map(s => s"'$s'").mkString(",")}],
    anonymous: ${jsDependency.anonymous.toString},
    name: '${jsDependency.name}',
    path: path + '${jsDependency.path}'
});\n\n"""

  def xmlJsHeaderDep(path: String) = s"<header-portlet-javascript>$path</header-portlet-javascript>"

  def xmlJsFooterDep(path: String) = s"<footer-portlet-javascript>$path</footer-portlet-javascript>"

  def xmlCssHeaderDep(path: String) = s"<header-portlet-css>$path</header-portlet-css>"

  def xmlCssFooterDep(path: String) = s"<footer-portlet-css>$path</footer-portlet-css>"

  def webpack7Dep(dep: JsDependency): String = s"'${dep.name}': true"

  /**
   * Maps the name to its alias; name jquery with alias jQuery gives 'jquery': 'jQuery'.
   */
  def webpack6Dep(dep: JsDependency): String = s"'${dep.name}': '${dep.alias}'"

  /**
   * stripMargin drops each leading bar and the whitespace before it; the first line has none and
   * stays as written.
   */
  def webpackSource =
    """export const defConfig = {
                        |    entry: 'main.js',
                        |    externals: {
                        |        {{lr6Rows}}
                        |    }
                        |};
                        |
                        |export const amdConfig = {
                        |    entry: 'main-lr7.js',
                        |    output: {
                        |        'libraryTarget': 'amd'
                        |    },
                        |    externals: {
                        |        {{lr7Rows}}
                        |    }
                        |};""".stripMargin
}
