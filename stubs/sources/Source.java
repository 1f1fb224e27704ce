// Stand-in (compile only) for the source type of the library stream helper VpnUtils.asStream; nothing runs it.
package sources;

public interface Source {
}
