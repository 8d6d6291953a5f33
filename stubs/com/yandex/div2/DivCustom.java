// Stand-in for the Div library's DivCustom (not served): the custom block a preloader is asked about.
package com.yandex.div2;

public class DivCustom {
}
