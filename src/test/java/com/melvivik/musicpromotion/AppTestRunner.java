/*
 * Changes only the class-loader configuration that Robolectric builds for each test method,
 * leaving everything else about running tests to the superclass.
 */
package com.melvivik.musicpromotion;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

// Robolectric, with httpclient's org.apache.http classes taken over android-all's cut-down ones.
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The default configuration is extended rather than replaced, so the rules for every other
		// package stay as Robolectric sets them.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
