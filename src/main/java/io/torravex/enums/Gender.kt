/*
 * Two gender values, MALE and FEMALE; no other value exists.
 */
package io.torravex.enums

enum class Gender {
    MALE, FEMALE
}
