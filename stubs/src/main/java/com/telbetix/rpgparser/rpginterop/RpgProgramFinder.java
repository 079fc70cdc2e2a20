/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.rpginterop;

import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.parsing.ast.Api;
import com.telbetix.rpgparser.parsing.ast.ApiDescriptor;
import com.telbetix.rpgparser.parsing.ast.ApiId;
import com.telbetix.rpgparser.parsing.facade.Copy;
import com.telbetix.rpgparser.parsing.facade.CopyId;

/** Finds programs, copies and APIs by name; each method answers null when it has none. */
public interface RpgProgramFinder {

    RpgProgram findRpgProgram(String name);

    Copy findCopy(CopyId copyId);

    Api findApi(ApiId apiId);

    ApiDescriptor findApiDescriptor(ApiId apiId);
}
