def log = new File(basedir, 'build.log').text
assert log.contains('[INFO] notnull: ') &&
    log.contains(': scanned 1 classes, rewrote 1, injected 2 checks (1 parameters, 1 return values)')

def loader = new URLClassLoader([new File(basedir, 'target/classes').toURI().toURL()] as URL[])
def greet = loader.loadClass('demo.Greeter').getMethod('greet', String)
try {
  greet.invoke(null, [null] as Object[])
  assert false : 'a null argument passed'
} catch (java.lang.reflect.InvocationTargetException e) {
  assert e.cause instanceof IllegalArgumentException
  assert e.cause.message == "Argument for @NotNull parameter 'name' of demo.Greeter.greet must not be null"
}
