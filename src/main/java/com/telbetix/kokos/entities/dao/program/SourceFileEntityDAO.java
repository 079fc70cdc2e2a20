/*
 * Lists source files from the app's source libraries as read-only entity slices, grouped by the
 * folder named in the definition's parameter. With no parameter, find returns one slice per folder
 * kind in SourceFileParameter. With a parameter, it lists that folder's files in every library.
 * findById builds a relative path from the folder, the id and the folder's extension, checks that
 * the path stays inside the folder, and then locates the file through SourceManager.
 */
package com.telbetix.kokos.entities.dao.program;

import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.GeneralOav;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SourceFileEntityDAO extends AbstractProgramEntityDAO {

	// Possibile lista di directory nella libreria sorgenti
	private enum SourceFileParameter {

		/**
		 * Each constant ties a library folder name to a description and to the extension findById
		 * appends. JASRC and QILEGEN share the .rpgle extension.
		 */
		SCP_SCH("SCP_SCH", "UI DSL", ".sch"),
		SCP_SET("SCP_SET", "Prototypes DSL", ".set"),
		SCP_CLO("SCP_CLO", "Variables DSL", ".clo"),
		SCP_LAY("SCP_LAY", "Layout DSL", ".lay"),
		ENTITIES("ENTITIES", "Entity DSL", ".java"),
		JASRC("JASRC", "Rpgle services", ".rpgle"),
		QILEGEN("QILEGEN", "Rpgle copies", ".rpgle");

		private String parameter;
		private String description;
		private String extension;

		SourceFileParameter(String parameter, String description, String extension) {
			this.parameter = parameter;
			this.description = description;
			this.extension = extension;
		}

		/**
		 * Linear search on the folder name. It returns null when no constant has that name.
		 */
		public static SourceFileParameter get(String parameter) {
			for (SourceFileParameter dp : SourceFileParameter.values())
				if (dp.getParameter().equals(parameter))
					return dp;
			return null;
		}

		public String getParameter() {
			return parameter;
		}

		public String getDescription() {
			return description;
		}

		public String getExtension() {
			return extension;
		}
	}

	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList,
			EntityOav oavId) throws Exception {

		SourceFileParameter sp = SourceFileParameter.get(def.getParameter());
		Path folder = Paths.get(sp.getParameter());
		// normalize folds '..' segments before the check below. For SCP_SCH and id "../x",
		// "SCP_SCH/../x.sch" becomes "x.sch", which does not start with SCP_SCH and is rejected.
		Path filePath = Paths.get(sp.getParameter(), oavId.getValue().toString() + sp.getExtension()).normalize();
		// Only relative paths inside the chosen folder go on to the lookup.
		if (filePath.isAbsolute() || !filePath.startsWith(folder)) {
			throw new Exception("Source file " + oavId.getValue() + " not found in " + sp.getParameter());
		}
		// The lookup receives all of the app's libraries and the relative path. The resulting path
		// string becomes the slice description.
		Path path = SourceManager.findFilePath(executionContext.getApp().getLibraries(), filePath);
		return createEntitySlice(def, oavId.getValue().toString(), path.toString());
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			List<String> oavList, List<EntityOav> oavIds) throws Exception {
		// Returns an empty iterator instead of throwing, so a lookup of several ids yields
		// nothing.
		return new ArrayList<EntitySlice>().iterator();
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList)
			throws Exception {
		List<EntitySlice> slices = new ArrayList<>();
		// A null or blank parameter switches to listing the seven folder kinds, with the folder
		// name as the code and its label as the description.
		if (def.getParameter() != null && !def.getParameter().isBlank()) {
			for (SourceLibrary lib : executionContext.getApp().getLibraries().values()) {
				// Libraries without this folder are skipped, and each file's full path becomes its
				// description.
				Path folder = lib.getPath().resolve(def.getParameter());
				// The code is the file name without its last extension, e.g. "a.b.sch" gives "a.b";
				// a name without a dot is kept whole. Same names in two
				// libraries give duplicate codes.
				if (Files.exists(folder))
					for (Path file : SourceManager.listFiles(folder))
						slices.add(createEntitySlice(def, codeOf(file),
								file.toString()));
			}
		} else
			for (SourceFileParameter sp : SourceFileParameter.values())
				slices.add(createEntitySlice(def, sp.getParameter(), sp.getDescription()));
		return slices.iterator();
	}

	/**
	 * A name whose only dot comes first, such as ".sch", gives an empty code because dot is 0.
	 */
	private static String codeOf(Path file) {
		String name = file.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * CODE carries the definition's type and parameter together with the code. DESCRIPTION carries
	 * only the text.
	 */
	private EntitySlice createEntitySlice(EntitySliceDefinition def, String code, String description) {
		EntitySlice slice = new EntitySlice();
		slice.setCode(code);
		slice.getOavs().put(GeneralOav.CODE.getOavName(), new EntityOav(def.getType(), def.getParameter(), code));
		slice.getOavs().put(GeneralOav.DESCRIPTION.getOavName(), new EntityOav(description));
		return slice;
	}

	/**
	 * No validation is done, and any value passes.
	 */
	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav oav) throws Exception {
	}

	/**
	 * The DAO holds no resources of its own to release.
	 */
	@Override
	public void close() throws Exception {
	}

	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntitySlice slice)
			throws Exception {
		// The entity is read-only, so creation always fails.
		throw new Exception("Creation of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	@Override
	public void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntitySlice slice) throws Exception {
		// Updates always fail for the same reason.
		throw new Exception("Updating of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	@Override
	public void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav idOav) throws Exception {
		// Deletion always fails as well.
		throw new Exception("Deletion of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}
}
