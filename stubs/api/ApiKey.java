// Stand-in (compile only) for Play services' common Feature (a named API feature), used by AppSetIdConstants; nothing runs it.
package api;

public class ApiKey {
    public final String name;

    public ApiKey(String name) {
        this.name = name;
    }
}
