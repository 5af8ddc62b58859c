/*
 * Returns a greeting string with the given name after "Hello, ".
 */
package com.example.bundle

class Greeter {
  def greet(name: String): String = s"Hello, $name"
}
