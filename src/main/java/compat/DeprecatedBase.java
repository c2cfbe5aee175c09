/*
 * A deprecated subclass of core.Base that adds no members of its own.
 */
package compat;

import core.Base;

@Deprecated
public class DeprecatedBase extends Base {
}
