package com.torberex.gma.tests;

/**
 * Base of the acceptance tests. ConnectivityService reads its startup parameters (QA mode, the
 * program to start, a URL...) only when this class is on the class path, as it is in test builds.
 */
public abstract class AbstractTest
{
}
