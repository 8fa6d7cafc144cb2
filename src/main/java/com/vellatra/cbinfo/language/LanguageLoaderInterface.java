package com.vellatra.cbinfo.language;

import com.vellatra.cbinfo.modules.Module;

/**
 * Loads language texts into a LanguageBundle.
 */
public interface LanguageLoaderInterface {

	/**
	 * Loads the standard texts (and their fallback) of the configured locale.
	 */
	public void loadFromStandard(LanguageBundle res) throws Exception;

	/**
	 * Loads the texts of a module.
	 */
	public void loadFromModule(LanguageBundle res, Module module) throws Exception;
}
