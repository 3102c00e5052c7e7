/*
 * Empty final class with no fields, constructors or methods.
 */
package com.elvovia.ad;

final class Placeholder {
}
