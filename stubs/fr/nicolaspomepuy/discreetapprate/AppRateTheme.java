// Stands in for DiscreetAppRate's AppRateTheme (not served): the colours of the rate bar.
package fr.nicolaspomepuy.discreetapprate;

public enum AppRateTheme {
    DARK, LIGHT
}
