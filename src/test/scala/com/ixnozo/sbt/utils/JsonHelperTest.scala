/*
 * Checks that JSON parsing fills in defaults for omitted dependency flags and wraps bad input in
 * an IllegalArgumentException.
 */
package com.ixnozo.sbt.utils

import com.ixnozo.sbt.tasks.model.JsDependency
import org.junit.Assert._
import org.junit.Test

class JsonHelperTest {
  @Test def omittedFlagsTakeDefaultsAndABadConfigIsADeserializationIssue(): Unit = {
    val config = JsonHelper.fromJson("""{"bundleSymbolicName": "b", "cssHeaderDependencies": [], "cssFooterDependencies": [],
      "jsHeaderDependencies": [{"dependencies": ["d"], "anonymous": true, "name": "n", "path": "p", "alias": "a"}],
      "jsFooterDependencies": [], "otherResources": []}""")
    // The omitted flags take loader true, liferay6 true, liferay7 false and webpack true.
    assertEquals(Seq(JsDependency(Seq("d"), anonymous = true, "n", "p", "a", loader = true, liferay6 = true, liferay7 = false, webpack = true)),
      config.jsHeaderDependencies)

    // This input lacks the CSS and other lists and the dependency fields, so parsing must fail
    // with the prefixed message.
    val e = assertThrows(classOf[IllegalArgumentException], () => JsonHelper.fromJson("""{"bundleSymbolicName": "b", "jsHeaderDependencies": [{"path": "p"}]}"""))
    assertTrue(e.getMessage, e.getMessage.startsWith("Deserialization issue: "))
  }
}
