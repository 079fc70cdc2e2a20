/*
 * An entity definition written as an annotated Java class. It declares an object type spread over
 * two relational tables, pg's e23_master and maria's e23_extra, a document collection and a
 * service. Each field's @Column and @DocumentField annotations say where that field is stored.
 */
import com.telbetix.kokos.entities.annotations.Collection;
import com.telbetix.kokos.entities.annotations.Column;
import com.telbetix.kokos.entities.annotations.Description;
import com.telbetix.kokos.entities.annotations.DocumentField;
import com.telbetix.kokos.entities.annotations.Id;
import com.telbetix.kokos.entities.annotations.Service;
import com.telbetix.kokos.entities.annotations.Table;
import com.telbetix.kokos.entities.annotations.TelbetixOav;
import com.telbetix.kokos.entities.annotations.TelbetixObj;

/** The sample entity of the YAML definition, as a Java definition. */
@TelbetixObj(type = "DATA_TEST_SAMPLE", description = "Sample")
@Table(dataSourceId = "pg", name = "e23_master")
@Table(dataSourceId = "maria", name = "e23_extra")
@Collection(dataSourceId = "docs", name = "e23_notes")
@Service(name = "StrikeSvc")
public class DATA_TEST_SAMPLE {

    /**
     * The key is mapped to both tables and to the document key "code", so it is the only field
     * present everywhere.
     */
    @Id
    @TelbetixOav(id = "ID", type = "", description = "Code")
    @Column(table = "e23_master", columnName = "id")
    @Column(dataSourceId = "maria", table = "e23_extra", columnName = "id")
    @DocumentField(key = "code")
    private String id;

    @Description
    @TelbetixOav(id = "NAME", type = "", description = "Name")
    @Column(table = "e23_master", columnName = "name")
    private String name;

    @TelbetixOav(id = "PRICE", type = "", description = "Price")
    @Column(table = "e23_master", columnName = "price")
    private Integer price;

    /**
     * City is stored only in maria's e23_extra.
     */
    @TelbetixOav(id = "CITY", type = "", description = "City")
    @Column(dataSourceId = "maria", table = "e23_extra", columnName = "city")
    private String city;

    @TelbetixOav(id = "NOTE", type = "", description = "Note")
    @Column(dataSourceId = "strike", table = "DATA_TEST_SAMPLE", columnName = "note")
    @DocumentField(key = "note")
    private String note;
}
