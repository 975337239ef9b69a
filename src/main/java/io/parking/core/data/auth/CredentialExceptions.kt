package io.parking.core.data.auth

/** Why a code or PIN was not taken. */
open class CredentialException(message: String? = null) : Exception(message)

/** The server refused the code or PIN. */
class WrongCredentialException(message: String? = null) : CredentialException(message)

/** The input is not desiredLength digits. */
class InvalidInputException(val desiredLength: Int) : CredentialException("input must be $desiredLength digits")

/** The confirmation PIN differs from the first one. */
class MismatchedInputException : CredentialException("inputs do not match")

/** The PIN is too easy to guess; screen is the step that produced it. */
class WeakCredentialException(val screen: Screen) : CredentialException("weak PIN") {
    enum class Screen { CREATE, RESET }
}

class UnknownErrorException(message: String? = null) : CredentialException(message)
