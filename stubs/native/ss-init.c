/* Stand-in for the ss library's native "ss-init" (libss-init.so), which can't be had: an empty shared
 * library so that ReLinker.loadLibrary(context, "ss-init") in FobSs finds it on the host. Its one JNI
 * member, com.dralarex.shadowsocks.System.sendfd, is written in Java in stubs/. Built for the machine
 * by gcc in the pom; surefire puts target/ on java.library.path. */
