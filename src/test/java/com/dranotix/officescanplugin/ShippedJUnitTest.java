package com.dranotix.officescanplugin;

import com.dranotix.officescanplugin.util.test.TestHostSynchronize;
import com.dranotix.officescanplugin.util.test.TestQueryParse;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** The JUnit 3 classes shipped in src/main, run with JUnit against test.properties. */
@RunWith(Suite.class)
@Suite.SuiteClasses({ TestHostSynchronize.class, TestQueryParse.class })
public class ShippedJUnitTest
{
}
