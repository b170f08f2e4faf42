/*
 * An empty marker interface that getCount takes as its owner argument.
 */
package counter

interface CountTarget
