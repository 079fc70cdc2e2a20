/*
 * A second entity type, with its definition marked @ExternalEntityDefinition. It maps two fields
 * onto pg's e23_master, using the same columns as DATA_TEST_SAMPLE's id and name.
 */
import com.telbetix.kokos.entities.annotations.Column;
import com.telbetix.kokos.entities.annotations.ExternalEntityDefinition;
import com.telbetix.kokos.entities.annotations.Id;
import com.telbetix.kokos.entities.annotations.Table;
import com.telbetix.kokos.entities.annotations.TelbetixOav;
import com.telbetix.kokos.entities.annotations.TelbetixObj;

/** The master slice of DATA_TEST_SAMPLE, whose definition is kept in MongoDB (entity_definitions) once read. */
@TelbetixObj(type = "EXTERN", description = "Stored definition")
@ExternalEntityDefinition
@Table(dataSourceId = "pg", name = "e23_master")
public class EXTERN {

    /**
     * The key is mapped to e23_master's id column, the same column DATA_TEST_SAMPLE uses for its
     * key.
     */
    @Id
    @TelbetixOav(id = "ID", type = "", description = "Code")
    @Column(table = "e23_master", columnName = "id")
    private String id;

    @TelbetixOav(id = "NAME", type = "", description = "Name")
    @Column(table = "e23_master", columnName = "name")
    private String name;
}
