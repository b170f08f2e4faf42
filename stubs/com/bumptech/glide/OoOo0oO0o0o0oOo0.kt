// Stand-in for an outside image library's class: only a parameter type of AppUtils.onSetup.
package com.bumptech.glide

class OoOo0oO0o0o0oOo0
