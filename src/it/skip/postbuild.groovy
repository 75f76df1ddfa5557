def log = new File(basedir, 'build.log').text
assert log.contains('[INFO] notnull: skipped (notnull.skip=true)')
assert !log.contains('rewrote')
assert !new File(basedir, 'target/classes/demo/Skipped.class').getText('ISO-8859-1').contains('$$$notNullCheck$$$')
