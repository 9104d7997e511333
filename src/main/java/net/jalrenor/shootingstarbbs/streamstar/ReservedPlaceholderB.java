/*
 * Declares an empty package-private class with no fields or methods.
 */
package net.jalrenor.shootingstarbbs.streamstar;

class ReservedPlaceholderB {
}
