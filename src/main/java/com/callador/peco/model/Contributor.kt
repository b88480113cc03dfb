/*
 * Serializable contributor; description, email and address may be null.
 */
package com.callador.peco.model

import java.io.Serializable

class Contributor(val name: String, val description: String?, val email: String?, val address: String?) :
    Serializable
