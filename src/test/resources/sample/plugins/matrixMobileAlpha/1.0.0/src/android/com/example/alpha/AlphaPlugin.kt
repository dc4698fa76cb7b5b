/*
 * Declares one empty class with no members, constructors or behaviour.
 */
package com.example.alpha

class AlphaPlugin
