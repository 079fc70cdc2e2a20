package com.telbetix.kokos.service.j7;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.service.j7.rules.J7Transformation;
import com.telbetix.kokos.service.j7.rules.J7TransformationRegistry;
import com.telbetix.kokos.service.j9.AbstractJ9OperationsService;
import com.telbetix.kokos.service.j9.J9OperationsServiceFactory;
import com.telbetix.kokos.ufr.model.J7Object;
import com.telbetix.kokos.ufr.util.PathUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract J7 Operations Service that provides the core transformation logic.
 *
 * This service orchestrates the transformation between different file formats.
 * It delegates the actual physical file operations (download/upload) to the corresponding
 * J9 Operations Service and uses the J7TransformationRegistry
 * to apply transformations.
 */
public abstract class AbstractJ7OperationsService {

    private static final Logger log = LoggerFactory.getLogger(AbstractJ7OperationsService.class);

    /**
     * Transforms a J7 object from one format to another using a registered rule.
     *
     * @param context Execution context
     * @param source Source J7 object
     * @param target Target J7 object (detected type used for logic)
     * @param params Additional parameters for the transformation
     * @return The content of the transformed file
     * @throws Exception if transformation fails
     */
    public byte[] transform(ExecutionContext context, J7Object source, J7Object target, Map<String, String> params) throws Exception {
        // Passing null as the transformation code makes findBestTransformation search every rule
        // registered for the source and target types instead of looking up one code.
        return transform(context, source, target, null, params);
    }

    /**
     * Transforms a J7 object explicitly defining the transformation code to use.
     */
    public byte[] transform(ExecutionContext context,
                          J7Object source,
                          J7Object target,
                          String transformationCode,
                          Map<String, String> params) throws Exception {

        log.info("Transforming {} to {}{}",
                 source.getFullCode(),
                 target.getFullCode(),
                 (transformationCode != null ? " using transformation " + transformationCode : ""));

        // 1. Read physical source content using the system repository
        AbstractJ9OperationsService sourceService = J9OperationsServiceFactory.create(source.getRepositoryCode());

        // Use standard Fun for reading physical content.
        Fun downloadFun = Fun.fromString("F(EXB;KS_199_03F;GET) 1(J9;;" + source.getJ9Code() + ")");

        // The source is always read in full before any rule is chosen, because isApplicable
        // inspects the actual bytes and not only the declared types.
        byte[] content = sourceService.downloadFile(context, downloadFun);

        // 2. Find applicable transformation
        J7Transformation transformation = findBestTransformation(source.getFileType(), target.getFileType(), transformationCode, content);

        // When no rule matches, the original bytes are written to the target unchanged, so a copy
        // still happens even though the formats differ.
        byte[] transformedContent = content;

        // A rule named by transformationCode that does not exist, has other types or rejects the
        // content also yields null here, so it falls back to a plain copy and raises no error.
        if (transformation != null) {
            log.info("Applying transformation: {}", transformation.getCode());
            // 3. Apply transformation
            transformedContent = transformation.apply(content, params);
        } else {
            log.info("No applicable transformation found for {} -> {}. Returning original content.", source.getFileType(), target.getFileType());
        }

        // 4. Write physical target content using the system repository
        AbstractJ9OperationsService targetService = J9OperationsServiceFactory.create(target.getRepositoryCode());

        Fun uploadFun = Fun.fromString("F(EXB;KS_199_03F;PUT) 1(J9;;" + target.getJ9Code() + ")");
        // The target is written only after the transformation succeeds; if apply throws, nothing
        // is uploaded.
        targetService.uploadFile(context, uploadFun, transformedContent);

        // The caller gets the same bytes that were uploaded, whether or not they were transformed.
        return transformedContent;
    }

    /**
     * Downloads a J7 file (remote physical) and performs transformation if needed.
     *
     * @param context Execution context
     * @param j7 Logical J7 object defining the desired resulting format (from FUN code).
     * @param params Additional parameters
     * @return The transformed content
     * @throws Exception if download or transformation fails
     */
    public byte[] downloadWithAutoTransform(ExecutionContext context, J7Object j7, Map<String, String> params) throws Exception {
        // 1. Detect physical file type using the J9 code extension
        String physicalExt = PathUtils.getFileExtension(j7.getJ9Code());
        // An extension that J7FileType does not know gives null here, and that turns off
        // auto-transformation further down.
        J7FileType physicalType = J7FileType.fromExtension(physicalExt).orElse(null);

        // 2. Read physical content using the system repository
        // Detect repository type for the appropriate J9 operations service
        AbstractJ9OperationsService j9Service = J9OperationsServiceFactory.create(j7.getRepositoryCode());

        Fun downloadFun = Fun.fromString("F(EXB;KS_199_03F;GET) 1(J9;;" + j7.getJ9Code() + ")");

        // The download happens before the type check, so the file is read even when no
        // transformation follows.
        byte[] content = j9Service.downloadFile(context, downloadFun);

        // 3. Handle transformation
        if (physicalType != null && physicalType != j7.getFileType()) {
            log.info("Auto-transforming download: {} -> {}", physicalType, j7.getFileType());
            // Only one rule is tried, found by types and content; if none applies, the physical
            // bytes are returned as they are.
            J7Transformation transformation = findBestTransformation(physicalType, j7.getFileType(), null, content);
            if (transformation != null) {
                return transformation.apply(content, params);
            }
        }

        return content;
    }

    /**
     * Uploads data to a J7 file (remote physical) and performs transformation if needed.
     *
     * @param context Execution context
     * @param targetJ7 Logical J7 object defining the destination format and physical path (J9 code).
     * @param sourceContent The raw source content.
     * @param params Additional parameters, including optional 'FORMAT' to specify the source content format.
     * @throws Exception if upload or transformation fails.
     */
    public void uploadWithAutoTransform(ExecutionContext context,
                                        J7Object targetJ7,
                                        byte[] sourceContent,
                                        Map<String, String> params) throws Exception {
        // 1. Determine source format from input parameters if needed
        // Note: sourceContent doesn't have an extension yet
        String sourceFormatStr = params.getOrDefault("FORMAT", "");
        // A missing or unknown FORMAT gives null, so the content is uploaded as is. For example,
        // FORMAT "csv" is upper-cased by fromName and maps to CSV.
        J7FileType sourceFormat = J7FileType.fromName(sourceFormatStr).orElse(null);

        byte[] finalContent = sourceContent;

        // A FORMAT equal to the target type skips the rule lookup, since there would be nothing to
        // convert.
        if (sourceFormat != null && sourceFormat != targetJ7.getFileType()) {
            log.info("Auto-transforming upload: {} -> {}", sourceFormat, targetJ7.getFileType());
            J7Transformation transformation = findBestTransformation(sourceFormat, targetJ7.getFileType(), null, sourceContent);
            if (transformation != null) {
                finalContent = transformation.apply(sourceContent, params);
            }
        }

        // 2. Write to physical target using the system repository
        AbstractJ9OperationsService j9Service = J9OperationsServiceFactory.create(targetJ7.getRepositoryCode());

        Fun uploadFun = Fun.fromString("F(EXB;KS_199_03F;PUT) 1(J9;;" + targetJ7.getJ9Code() + ")");
        j9Service.uploadFile(context, uploadFun, finalContent);
    }

    /**
     * Helper method to find the best transformation for the given file types.
     */
    private J7Transformation findBestTransformation(J7FileType source, J7FileType target, String requestedCode, byte[] content) {
        // An empty requested code is treated the same as null, so the search falls back to the
        // type-based one.
        if (requestedCode != null && !requestedCode.isEmpty()) {
            // An explicit code must still match both types and pass isApplicable, so it cannot
            // force a rule onto a pair it was not registered for.
            return J7TransformationRegistry.findByCode(requestedCode)
                .filter(t -> t.getSourceType() == source && t.getTargetType() == target)
                .filter(t -> t.isApplicable(content))
                .orElse(null);
        } else {
            // Find all matching rules, then pick the first applicable one.
            List<J7Transformation> transformations = J7TransformationRegistry.findRules(source, target);
            // The first applicable rule wins, but findRules reads from a hash map, so when several
            // rules match, which one comes first is not fixed.
            for (J7Transformation transformation : transformations) {
                if (transformation.isApplicable(content)) {
                    return transformation;
                }
            }
            return null;
        }
    }
}
