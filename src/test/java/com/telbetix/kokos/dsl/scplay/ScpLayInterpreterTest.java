package com.telbetix.kokos.dsl.scplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.dsl.DslLibrary;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSectionType;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScpLayInterpreterTest {

    @TempDir
    Path folder;

    private ExecutionContext context() throws Exception {
        return new DslLibrary(folder)
                .write("SCP_LAY/CLIENT.lay",
                        "::Sez Pos=\"1\" Txt=\"Client\" Dim=\"50\"",
                        "::Fld Nam=\"NAME\" Txt=\"Name\"",
                        "::Sez Pos=\"1A\" Txt=\"Address\"",
                        "::Fld Nam=\"CITY\" Txt=\"City\" Tooltip=\"Yes\"")
                .write("SCP_LAY/TABS.lay",
                        "::Fmt Nam=\"MAIN\" Txt=\"Main\"",
                        "::Sez Pos=\"1\"",
                        "::Fld Nam=\"A\"",
                        "::Fmt Nam=\"MORE\" Txt=\"More\" TabIcon=\"info\"",
                        "::Sez Pos=\"1\"",
                        "::Fld Nam=\"B\"")
                .write("SCP_LAY/ORPHAN.lay",
                        "::Sez Pos=\"12\"")
                .context();
    }

    private TelbetixLayout build(String name, ExecutionContext context) throws Exception {
        return new ScpLayInterpreter().buildLayout(Fun.fromString("F(EXB;LAY;) 2(MB;SCP_LAY;" + name + ")"), context);
    }

    @Test
    void nestsSectionsAndFields() throws Exception {
        TelbetixLayout layout = build("CLIENT", context());
        TelbetixLayoutSection client = layout.getSections().getFirst();
        assertFalse(layout.isHorizontal());
        assertEquals("Client", client.getTitle());
        assertEquals("50px", client.getDim());
        assertEquals("NAME", client.getContent().getFirst().getId());
        // "1A" ends in a letter: the children of section 1 lie side by side
        assertTrue(client.isHorizontal());
        TelbetixLayoutSection address = client.getSections().getFirst();
        assertEquals("City", address.getContent().getFirst().getTitle());
    }

    @Test
    void mergesFormatsIntoTabs() throws Exception {
        TelbetixLayout layout = build("TABS", context());
        assertEquals(TelbetixLayoutSectionType.TAB, layout.getSectionsType());
        assertEquals("More", layout.getSections().get(1).getTitle());
        assertEquals("info", layout.getSections().get(1).getIcon());
        assertEquals("B", layout.getSections().get(1).getSections().getFirst().getContent().getFirst().getId());
    }

    @Test
    void rejectsASectionWithoutItsParentAndANameOutsideTheFolder() throws Exception {
        ExecutionContext context = context();
        assertEquals("1 not found", assertThrows(Exception.class, () -> build("ORPHAN", context)).getMessage());
        assertEquals("Layout ../SCP_SET/X not found", assertThrows(Exception.class, () -> build("../SCP_SET/X", context)).getMessage());
    }
}
