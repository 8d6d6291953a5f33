// Stand-in for the Div library's DivCustomViewAdapter (not served): the type g_2.do__3 takes.
package com.yandex.div.core;

public interface DivCustomViewAdapter {
}
