// Stand-in for an outside image library's class: only a parameter type of AppUtils.onSetup.
package com.bumptech.glide

class oOo0oOo0Oo0oO0Oo_2
