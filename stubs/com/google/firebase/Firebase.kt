// Stand-in for Firebase's Kotlin entry point (`Firebase`), the receiver of `Firebase.analytics`.
package com.google.firebase

object Firebase
