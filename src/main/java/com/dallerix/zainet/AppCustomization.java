/*
 * Concrete customization that inherits every default from BaseAppCustomization.
 */
package com.dallerix.zainet;

public class AppCustomization extends BaseAppCustomization {
}
