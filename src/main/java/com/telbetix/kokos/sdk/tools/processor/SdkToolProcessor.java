package com.telbetix.kokos.sdk.tools.processor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.auto.service.AutoService;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SdkToolProcessor class is an annotation processor that processes classes annotated with
 * the {@link SdkTool} annotation.
 * It extracts metadata about the class, its methods, and the associated tool method annotations.
 * This processor generates JSON files containing the tool documentation for the annotated classes.
 * Each generated file is named based on the tool's name and is stored in the {@code BASE_DIR} directory.
 */
@SupportedAnnotationTypes("com.telbetix.kokos.sdk.tools.annotations.SdkTool")
@SupportedSourceVersion(SourceVersion.RELEASE_21)
@AutoService(Processor.class)
public class SdkToolProcessor extends AbstractProcessor {
	
		// Logger
		private static final Logger LOGGER = LoggerFactory.getLogger(SdkToolProcessor.class);

	    // Directory for writing files
	    private static final String BASE_DIR = "src/main/resources/";
	    
	    /**
	     * Processes annotated elements to generate JSON documentation for classes.
	     *
	     * @param annotations The set of annotations that identify the classes to be processed.
	     * 
	     * @param roundEnv The environment for the current round of processing.
	     * @return always true, claiming the processed annotations.
	     */
	    @Override
		public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
			// Once set true by any tool, this flag is never reset, so a later element that is not
			// a class still reaches writeToFile with an empty DTO.
			boolean writeToFile = false;
	
			// Scan elements annotated with @SdkTool
			for (Element element : roundEnv.getElementsAnnotatedWith(SdkTool.class)) {
				
				// Getting the annotation instance
				var sdkToolAnnotation = element.getAnnotation(SdkTool.class);
				
				// A fresh DTO per element keeps methods of one tool from leaking into the next.
				var tool = new SdkToolDTO();
				var methodsList = new ArrayList<SdkToolMethodDTO>();
				
				// If the processed object is a class, it is necessary to work with TypeElement objects
				if (element.getKind() == ElementKind.CLASS) {
		    		var typeElement = (TypeElement) element;
		    		
		    		// Getting the fully qualified class name
		    		var qualifiedName = typeElement.getQualifiedName().toString();
		    		
		    		// Only elements of kind CLASS are processed; interfaces, enums and records
		    		// annotated with SdkTool contribute no methods.
		    		LOGGER.info("Processing SdkTool: {}", qualifiedName);
		    		
		    		if (sdkToolAnnotation != null) {
		    			tool.setName(sdkToolAnnotation.name());
		    			tool.setDescription(sdkToolAnnotation.description());
		    			writeToFile = true;
		    		}
		    		
		    		// Working with the methods declared in the class
					for (Element enclosed : typeElement.getEnclosedElements()) {
						// Constructors and fields are skipped; only declared methods are
						// considered, inherited ones are not listed.
						if (enclosed.getKind() == ElementKind.METHOD) {
							var method = (ExecutableElement) enclosed;
							var methodName = method.getSimpleName().toString();
							// Get the method annotation, checking it is non-null
							var methodAnnotation = method.getAnnotation(SdkToolMethod.class);
							if (methodAnnotation != null) {
								// Methods without SdkToolMethod are left out of the documentation
								// entirely.
								var methodDTO = getSdkToolMethodDTO(methodName, methodAnnotation);
								methodsList.add(methodDTO);
							}
						}
					}
					
		    		tool.setMethods(methodsList);
		    	}

				if (writeToFile)
					writeToFile(tool);
		    }
		
		    // Returning true claims SdkTool so no other processor receives it in this round.
		    return true;
		}
	

	    /**
	     * Writes the SdkToolDTO to a JSON file.
	     * If the directory structure does not exist, it creates it.
	     * If writing fails, a RuntimeException is thrown.
	     *
	     * @param tool The SdkToolDTO object to be written to a file.
	     */
		private static void writeToFile(SdkToolDTO tool) {
		
			// Build the full path for the new JSON file
			String resourcePath = BASE_DIR + tool.getName() + ".json";
			// The path is relative to the compiler's working directory, so output lands in
			// src/main/resources of whatever directory the build runs from.
			File file = new File(resourcePath);
			
			// Create directory structure if it doesn't exist
			file.getParentFile().mkdirs();
			
	        // FileWriter truncates an existing file, so each build replaces the previous
	        // documentation for that tool name.
	        try (FileWriter writer = new FileWriter(file)) {
	            // Convert SdkToolDTO to JSON using Jackson ObjectMapper
	            ObjectMapper objectMapper = new ObjectMapper();
	            String jsonString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(tool);
	            writer.write(jsonString);
		        LOGGER.info("Documentation file written to {}", resourcePath);
	        } catch (IOException e) {
	            // Wrapping in RuntimeException aborts annotation processing and so fails the
	            // compilation.
	            throw new RuntimeException("Error writing to file: " + resourcePath, e);
	        }
		}
		
		/**
		 * Creates a new DTO (Data Transfer Object) for a tool method.
		 * This DTO contains a summary of the information gathered from the {@link SdkToolMethod} annotation.
		 * The returned object can be easily converted to JSON format.
		 *
		 * @param methodName The name of the method.
		 * @param methodAnnotation The annotation containing method details.
		 * @return The populated SdkToolMethodDTO object.
		 */
		private static SdkToolMethodDTO getSdkToolMethodDTO(String methodName, SdkToolMethod methodAnnotation) {
			var methodDTO = new SdkToolMethodDTO();
			methodDTO.setName(methodName);
			methodDTO.setDescription(methodAnnotation.description());
			// returns is copied verbatim; it is a free-form string, not checked against the
			// method's real return type.
			methodDTO.setReturns(methodAnnotation.returns());
			
			// Getting param list
			var paramsList = new ArrayList<SdkToolMethodParamDTO>();
			
			// Params are written in declaration order; duplicate names are not detected here.
			for (SdkToolMethod.Param param: methodAnnotation.params()) {
				var paramDTO = new SdkToolMethodParamDTO();
				paramDTO.setName(param.name());
				paramDTO.setDescription(param.description());				
				paramDTO.setType(param.type());
				paramsList.add(paramDTO);
			}
			
			methodDTO.setParams(paramsList);
			
			return methodDTO;
		}
	
}
