// Stand-in for the Div library's DivCustomContainerViewAdapter (not served): the type f.do__3 takes.
package com.yandex.div.core;

public interface DivCustomContainerViewAdapter {
}
