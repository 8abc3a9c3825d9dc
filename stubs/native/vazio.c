/* Stand-in: an empty library, built as libSDL2.so, libmain.so (the native program) and libmutsnet.so
   (its network library), so that System.loadLibrary and System.load load a real file. */
