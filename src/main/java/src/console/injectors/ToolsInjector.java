/*
 * Guice module for imaging and OCR tools. It binds the picture converter, then picks one OCR
 * engine and a matching image input reader from the tools.ocr.service setting. The ABBYY branch
 * links interfaces to classes for Guice to build. The Tesseract branch builds a single engine
 * here, sets it to French, and shares it.
 */
package src.console.injectors;

import com.google.inject.AbstractModule;
import com.drarotro.common.tools.ocr.OcrEngine;
import com.drarotro.common.tools.ocr.abbyy.AbbyyConfiguration;
import com.drarotro.common.tools.ocr.abbyy.AbbyyEngine;
import com.drarotro.common.tools.ocr.abbyy.impl.AbbyyConfigurationImpl;
import com.drarotro.common.tools.ocr.tesseract.TesseractEngine;
import com.drarotro.common.tools.pictures.PictConvertEngine;
import com.drarotro.common.tools.pictures.PictConvertEngineImpl;
import com.drarotro.common.utils.Configuration;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.easycapture.core.modelTools.rdocument.io.ImageInput;
import com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl.ImageInputAbbyyImpl;
import com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl.ImageInputHocrImpl;
import com.typesafe.config.Config;

import java.util.Collections;
import java.util.Locale;

import play.Environment;
import play.libs.akka.AkkaGuiceSupport;

public class ToolsInjector extends AbstractModule implements AkkaGuiceSupport {

    private final Environment environment;
    private final Config configuration;

    public ToolsInjector(final Environment environment, final Config configuration) {
        this.environment = environment;
        this.configuration = configuration;
    }

	@Override
	protected void configure() {

		final ConfigurationFactory configurationFactory = ConfigurationFactory.getInstance();
		configurationFactory.setEnvironnement(configuration, environment);
		Configuration conf = configurationFactory.getConfiguration();

		// tools
		this.bind(PictConvertEngine.class).to(PictConvertEngineImpl.class).asEagerSingleton();
		
		//OCR engine selected by configuration
		String service = conf.getString("tools.ocr.service");
		// The comparison ignores case, so "abbyy" or "Abbyy" selects ABBYY, and any other value,
		// such as "tesseract", falls through to Tesseract.
		if(service.equalsIgnoreCase("ABBYY")) {
			
			//Instructs Guice to instantiate Abbyy
			this.bind(AbbyyConfiguration.class).toInstance(
					new AbbyyConfigurationImpl(AbbyyConfiguration.EnumLoadMethod.OUT_PROC, conf));
			// Neither binding has a scope, so each injection of OcrEngine or ImageInput gets a new
			// AbbyyEngine or ImageInputAbbyyImpl, unlike the Tesseract branch.
			this.bind(OcrEngine.class).to(AbbyyEngine.class);
			this.bind(ImageInput.class).to(ImageInputAbbyyImpl.class);
			
		} else {
			//Instructs Guice to instantiate Tesseract
			OcrEngine engine = new TesseractEngine(conf);
			// The single engine instance is configured before it is bound, so every injection of
			// OcrEngine sees the French locale.
			engine.setLocale(Collections.singletonList(Locale.FRANCE));
	        this.bind(OcrEngine.class).toInstance(engine);			
			this.bind(ImageInput.class).to(ImageInputHocrImpl.class).asEagerSingleton();
		}
	}
	

	
}
