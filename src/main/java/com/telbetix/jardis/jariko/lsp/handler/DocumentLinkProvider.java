package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.Position;
import com.telbetix.jardis.core.lsp.model.Range;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.lsp.model.CopyMetadata;
import com.telbetix.jardis.jariko.lsp.model.DocumentMetadata;
import com.telbetix.jardis.jariko.lsp.model.ProgramMetadata;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links the /COPY and /INCLUDE directives of a program to the copies they name.
 */
public class DocumentLinkProvider {
    /**
     * Case-insensitive. The directive opens the line after optional spaces, and the capture is an
     * optional LIB/ followed by FILE,MEMBER. For example, "/copy lib/src,mbr" captures
     * "lib/src,mbr".
     */
    private static final Pattern COPY_DIRECTIVE = Pattern.compile("(?i)^\\s*/(?:copy|include)\\s+((?:\\w+/)?\\w+,\\w+)");
    private final JarikoLspHandlerHelpers helpers;

    DocumentLinkProvider(JarikoLspHandlerHelpers helpers) {
        this.helpers = helpers;
    }

    /**
     * The links of the text, each on the copy name it names, kept in data; their target is left
     * for {@link #resolve}.
     */
    public List<DocumentLink> findDocumentLinks(String text) {
        List<DocumentLink> links = new ArrayList<>();
        // The index doubles as the LSP line number, since lines() splits on \n, \r and \r\n alike.
        List<String> lines = text.lines().toList();
        for (int i = 0; i < lines.size(); i++) {
            Matcher matcher = COPY_DIRECTIVE.matcher(lines.get(i));
            // Only the first directive on a line is linked.
            if (matcher.find()) {
                DocumentLink<String> link = new DocumentLink<>();
                // The range spans only the captured name, in Java char columns.
                link.setRange(new Range(new Position(i, matcher.start(1)), new Position(i, matcher.end(1))));
                // Upper-cased, so resolution does not depend on how the directive was typed.
                link.setData(matcher.group(1).toUpperCase());
                links.add(link);
            }
        }
        return links;
    }

    /**
     * Sets the target of the link to the uri of its copy, when the program finders find it.
     */
    public DocumentLink resolve(DocumentLink documentLink) {
        // Missing data becomes the text "null".
        String copyName = String.valueOf(documentLink.getData());
        URI uri = JarikoUtils.sourceUriSupplier(JarikoLspHandler.getJarikoDebugeeContext(helpers.getContext())::getProgramFinders)
                .apply(copyName.substring(copyName.indexOf('/') + 1));
        // Unresolved links keep a null target.
        if (uri != null) {
            documentLink.setTarget(uri.toString());
        }
        return documentLink;
    }

    /**
     * Stores the resolved links of a program in its metadata, and the program as a parent of each
     * copy it includes.
     */
    public void createDocumentLinks(URI uri, String text) {
        // Copies store no links of their own.
        if (JarikoUtils.isCopy(uri)) {
            return;
        }
        List<DocumentLink> links = findDocumentLinks(text);
        // resolve sets targets on the links themselves, so its return value is not needed.
        links.forEach(this::resolve);
        DocumentMetadata metadata = helpers.getWorkspaceMetadata().getDocumentMetadata(uri);
        ProgramMetadata programMetadata = metadata != null ? (ProgramMetadata) metadata : new ProgramMetadata(uri);
        // Replaces the links stored before.
        programMetadata.setDocumentLinks(links);
        helpers.getWorkspaceMetadata().storeDocumentMetadata(programMetadata);
        // Only resolved links mark a copy, each recording this program as a parent.
        links.stream().filter(link -> link.getTarget() != null).forEach(link -> {
            URI copyUri = URI.create(link.getTarget());
            DocumentMetadata copy = helpers.getWorkspaceMetadata().getDocumentMetadata(copyUri);
            CopyMetadata copyMetadata = copy != null ? (CopyMetadata) copy : new CopyMetadata(copyUri);
            copyMetadata.addParent(uri);
            helpers.getWorkspaceMetadata().storeDocumentMetadata(copyMetadata);
        });
    }
}
